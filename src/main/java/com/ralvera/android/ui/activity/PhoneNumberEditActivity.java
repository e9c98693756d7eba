/*
 * Lets the user edit a phone number and returns it to the caller as an activity result. The edit
 * fragment and a country picker take turns in one content container. Both fragments are created
 * once and get this activity as their callback in onCreate. setCurrentFragment is the only place
 * that swaps them, and it keeps currentFragment in step with what is shown; onBackPressed reads it
 * to decide whether back returns to the editor or closes the screen.
 */
package com.ralvera.android.ui.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.ralvera.android.R;
import com.ralvera.android.ui.activity.base.WiperActivity;
import com.ralvera.android.ui.fragment.PhoneNumberEditFragment;
import com.ralvera.android.ui.fragment.onboarding.CountryPickerFragment;
import com.ralvera.KeyboardUtils;
import com.ralvera.utils.CodeStyle;

@SuppressLint("Registered")
public class PhoneNumberEditActivity extends WiperActivity implements PhoneNumberEditFragment.Callback,
    CountryPickerFragment.Callback {
  public static final String PHONE_RESULT_KEY = "phone_result";

  private Fragment currentFragment;
  private final PhoneNumberEditFragment phoneNumberEditFragment = PhoneNumberEditFragment.buildEditView();
  private final CountryPickerFragment countryPickerFragment = CountryPickerFragment.build();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActionBar actionBar = getActionBar();
    actionBar.setIcon(R.color.transparent);
    actionBar.setDisplayHomeAsUpEnabled(true);
    phoneNumberEditFragment.setCallback(this);
    countryPickerFragment.setCallback(this);
    countryPickerFragment.setCountryNameReturn(true);
    // Seeds currentFragment with whatever the container already holds, such as a fragment restored
    // after recreation, so the next call removes it before adding the editor.
    currentFragment = getFragmentManager().findFragmentById(R.id.content);
    setCurrentFragment(phoneNumberEditFragment);
  }

  /**
   * Home follows the same rules as back, including leaving the picker for the editor.
   */
  protected void homeClicked() {
    onBackPressed();
  }

  @Override
  public void onBackPressed() {
    // Leaving the picker goes back to the editor without a result. Otherwise finishing without
    // setResult leaves the caller with RESULT_CANCELED.
    if (isCountryPickerMode()) {
      setCurrentFragment(phoneNumberEditFragment);
    } else {
      finish();
    }
  }


  private boolean isCountryPickerMode() {
    return currentFragment == countryPickerFragment;
  }

  @Override
  public void onCountrySelected(String countryCode, String countryName) {
    phoneNumberEditFragment.setCountryCode(countryCode);
    phoneNumberEditFragment.setCountryName(countryName);
    setCurrentFragment(phoneNumberEditFragment);
  }

  @Override
  public void onCountrySelected(String countryCode) {
    CodeStyle.noop();
  }

  @Override
  public void onShowCountryPicker() {
    setCurrentFragment(countryPickerFragment);
  }

  @Override
  public void updatePhoneNumber(String phone) {
    Intent data = new Intent();
    data.putExtra(PHONE_RESULT_KEY, phone);
    setResult(RESULT_OK, data);
    finish();
  }

  /**
   * Does nothing if the fragment is already shown. Otherwise one transaction removes the old
   * fragment and adds the new one. The keyboard is hidden only when something was on screen, and
   * passing null just empties the container.
   */
  private void setCurrentFragment(Fragment fragment) {
    if (currentFragment != fragment) {
      FragmentTransaction transaction = getFragmentManager().beginTransaction();
      if (currentFragment != null) {
        KeyboardUtils.hideKeyboard(this);
        transaction.remove(currentFragment);
      }
      currentFragment = fragment;
      if (fragment != null) {
        transaction.add(R.id.content, fragment);
      }
      transaction.commit();
    }
  }

}
