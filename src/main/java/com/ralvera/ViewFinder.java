package com.ralvera;

import android.view.View;

public interface ViewFinder {
    <T extends View> T findViewById(int id);
}
