package com.ralvera.android.ui.onboarding.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.ralvera.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A sign-up field (set up as the sign-up form sets its username) refuses empty input. */
@RunWith(RobolectricTestRunner.class)
public class ValidatedEditTextTest {

    @Test
    public void emptyInputIsRefusedWithItsErrorAndLongEnoughInputPasses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ValidatedEditText_ field = new ValidatedEditText_(activity);
        field.onFinishInflate();
        field.setMinInput(5);
        field.setShortInputError("too short");
        TextView error = (TextView) field.findViewById(R.id.error_desc_view);

        field.setText("");
        field.showValidationResult();
        assertFalse(field.isValid());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("too short", error.getText().toString());

        field.setText("alice");
        assertTrue(field.isValid());
        assertEquals(View.GONE, error.getVisibility());
    }
}
