package com.ralvera;

import java.util.LinkedHashSet;
import java.util.Set;

public class ViewInjector {
    private static ViewInjector current;
    private final Set<InjectionTarget> listeners = new LinkedHashSet<InjectionTarget>();

    public static ViewInjector replaceNotifier(ViewInjector notifier) {
        ViewInjector previous = current;
        current = notifier;
        return previous;
    }

    public static void registerOnViewChangedListener(InjectionTarget listener) {
        if (current != null) {
            current.listeners.add(listener);
        }
    }

    public void notifyViewChanged(ViewFinder finder) {
        for (InjectionTarget listener : listeners) {
            listener.onViewChanged(finder);
        }
    }
}
