package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONObject;

/**
 * The call context of a module method. The caller that hands it in, the engine's script bridge,
 * decides where a reply goes.
 */
public abstract class UZModuleContext {

    private final Context context;

    public UZModuleContext(Context context) {
        // Kept as given; unlike AppEnvironment, this does not swap in the application context.
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Hands the reply to the caller.
     *
     * @param delete true when this is the last reply, so the caller may drop its callback
     */
    public abstract void success(JSONObject ret, boolean delete);

}
