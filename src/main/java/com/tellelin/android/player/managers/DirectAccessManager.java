package com.tellelin.android.player.managers;

import android.content.Context;
import android.support.annotation.Nullable;

import com.tellelin.android.csts.Csts;
import com.tellelin.android.settings.PreferencesManager;

/**
 * Process-wide singleton that decides which communication type a stream uses, based on the stored
 * direct-access preference.
 */
public class DirectAccessManager {
    //region Properties
    private static DirectAccessManager instance = null;

    private PreferencesManager preferencesManager;

    private Context context;
    //endregion

    //region Constructors
    private DirectAccessManager() { }
    //endregion

    //region Public methods
    /**
     * @return an instance of {@link DirectAccessManager}
     */
    public static DirectAccessManager getInstance(Context context) {
        // Only the first call's context is used. Contexts passed on later calls are ignored.
        if (instance == null) {
            instance = new DirectAccessManager();
            instance.preferencesManager = PreferencesManager.getInstance(context);
        }

        return instance;
    }
    //endregion

    public Csts.CommunicationType getCurrentComTypeToUse(boolean isWAN, @Nullable Csts.CommunicationType fallbackComType) {
        // An explicit fallback always overrides both the stored preference and the WAN check.
        if (fallbackComType != null) {
            return fallbackComType;
        }

        // valueOf throws if the stored string matches no CommunicationType constant.
        Csts.CommunicationType communicationTypeToUse =
                Csts.CommunicationType.valueOf(preferencesManager.getDirectAccessType());

        // if configured communication type is BEST and camera is connected on WAN
        // then communication type becomes WAN
        if (communicationTypeToUse.equals(Csts.CommunicationType.BEST) && isWAN) {
            communicationTypeToUse = Csts.CommunicationType.WAN;
        }

        return communicationTypeToUse;
    }
}
