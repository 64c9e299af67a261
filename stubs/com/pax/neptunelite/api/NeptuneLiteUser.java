/*
 * Stand-in for the PAX NeptuneLite entry point: hands out a DAL whose internal PED is the
 * process-wide PED stand-in.
 */
package com.pax.neptunelite.api;

import android.content.Context;

import com.pax.dal.IDAL;

import java.util.Objects;

public class NeptuneLiteUser {
    private static final NeptuneLiteUser INSTANCE = new NeptuneLiteUser();

    public static NeptuneLiteUser getInstance() {
        return INSTANCE;
    }

    public IDAL getDal(Context context) {
        Objects.requireNonNull(context, "context");
        return type -> InternalPed.PED;
    }
}
