package com.e1c.g5rt.server.dbms.upgrade;

import net.jcip.annotations.NotThreadSafe;

/**
 * Имплементация патча БД сервиса.
 * Класс <b>не</b> потокобезопасен.
 */
@NotThreadSafe
public interface PatchAction {

    /**
     * @param patchContext контекст, содержащий в себе методы, необходимые для обновления БД
     */
    void apply(PatchContext patchContext);
}
