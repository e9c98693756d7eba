package com.ralvera.android.app.wipermedia.playertools.service.interfaces;

import com.ralvera.android.app.wipermedia.playertools.mediaplayer.interfaces.PlaylistSupport;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.interfaces.UIFeatures;
import com.ralvera.utils.observers.Observable;

public interface ServicePlayerCommands extends PlaylistSupport, UIFeatures, Observable<ServicePlayerCommands> {
    boolean isNotificationShown();
    void setNotificationShown(boolean showNotification);
}
