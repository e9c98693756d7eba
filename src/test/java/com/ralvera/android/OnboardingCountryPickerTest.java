package com.ralvera.android;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvera.Country;
import com.ralvera.android.ui.onboarding.activity.OnBoardingActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Onboarding: on the sign-up step the user taps the country field, picks Germany, and the form shows its calling code. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingCountryPickerTest {

    @Test
    public void pickedCountryFillsItsCallingCode() throws Exception {
        SessionJobsTest.logOut();
        OnBoardingActivity_ onboarding = Robolectric.buildActivity(OnBoardingActivity_.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ((TextView) onboarding.findViewById(R.id.custom_server_edit)).setText("http://localhost:1/");
        onboarding.findViewById(R.id.sign_up_button).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        onboarding.findViewById(R.id.country).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ListView countries = (ListView) onboarding.findViewById(R.id.countries_list);
        int germany = 0;
        while (!"DE".equals(((Country) countries.getAdapter().getItem(germany)).locale.getCountry())) {
            germany++;
        }
        countries.performItemClick(countries.getAdapter().getView(germany, null, countries), germany, germany);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+49", ((TextView) onboarding.findViewById(R.id.region_edit)).getText().toString());
    }
}
