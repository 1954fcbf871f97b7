/*
 * Password entry screen used to unlock content or to remove the lock. Unlock and remove both read
 * the password field, hand it to LockScreen with a callback, and clear the field right away.
 * Success and failure are forwarded to loginListener when one is set, and a failure also shows the
 * incorrect password dialog. The lock type is stored through setLockType and passed to login and
 * to the forgot-password screen. Whether the remove button shows is a flag set before the fragment
 * starts and applied in onStart and onResume.
 */
package com.dalroto.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalroto.LockScreen;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.activities.ForgotPasswordActivity;
import com.dalroto.interfaces.OnLockScreenLoginListener;
import com.dalroto.model.Brand;

public class LockScreenFragment extends Fragment {

    Button unlock, forgotPassword, removeLockScreen;
    EditText password;
    /**
     * Optional outer callback. Every use checks it for null first.
     */
    OnLockScreenLoginListener loginListener;
    private String lockType;
    public static final String LOCK_TYPE = "LOCK_TYPE";

    /**
     * Read only in onStart and onResume, so calls to the two setters take effect the next time the
     * fragment starts or resumes.
     */
    private boolean hideRemoveLockScreenButton = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lock_screen, container, false);
        password = (EditText) view.findViewById(R.id.lock_screen_password);
        unlock = (Button) view.findViewById(R.id.lock_screen_unlock_button);
        forgotPassword = (Button) view.findViewById(R.id.lock_screen_forgot_password_button);
        removeLockScreen = (Button) view.findViewById(R.id.lock_screen_remove_lock_screen_button);

        unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(unlock.getWindowToken(), 0);

                onUnlock();
            }
        });
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForgotPassword();
            }
        });
        removeLockScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(unlock.getWindowToken(), 0);

                onRemoveLockScreen();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        // removeLockScreen is assigned in onCreateView, which runs before onStart, so it is not
        // null here.
        if (hideRemoveLockScreenButton) {
            removeLockScreen.setVisibility(View.INVISIBLE);
        }

        super.onStart();
    }

    @Override
    public void onResume() {
        removeLockScreen.setVisibility(hideRemoveLockScreenButton ? View.INVISIBLE : View.VISIBLE);

        super.onResume();
    }

    protected void onUnlock() {
        // The password is read before the field is cleared, because arguments are evaluated before
        // the call. lockType may still be null if setLockType was never called.
        LockScreen.login(getActivity(), password.getText().toString(), new OnLockScreenLoginListener() {

            @Override
            public void onLockScreenDidLogin() {
                // On success the dynamic timer restarts and timeup is cleared before the outer
                // listener hears about it.
                LockScreenTask.reset_start_Dynamic_Timer();
                LockScreenTask.timeup = false;

                if (loginListener != null) {
                    loginListener.onLockScreenDidLogin();
                }
            }

            @Override
            public void onLockScreenDidFailLogin() {
                LockScreen.showIncorrectPasswordDialog(getActivity());

                if (loginListener != null) {
                    loginListener.onLockScreenDidFailLogin();
                }
            }
        }, lockType);

        // clear the edit password text
        password.setText("");
    }

    protected void onForgotPassword() {

        // When any brand has time-released content enabled, a non-cancelable reminder must be
        // confirmed first. Both paths attach LOCK_TYPE to the intent.
        if (Brand.doAnyBrandsHaveTimeReleasedContentEnabled(getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Add the buttons
            builder.setMessage(R.string.reminder_reset_password_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.reset_password, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent forgotIntent = new Intent(getActivity(), ForgotPasswordActivity.class);
                            forgotIntent.putExtra(LOCK_TYPE, lockType);
                            startActivityForResult(forgotIntent, 0);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .show();

        } else {
            Intent forgotIntent = new Intent(getActivity(), ForgotPasswordActivity.class);
            forgotIntent.putExtra(LOCK_TYPE, lockType);
            startActivityForResult(forgotIntent, 0);
        }
    }

    /**
     * Same gating as onForgotPassword: the reminder is confirmed first when brands have
     * time-released content, otherwise removal runs at once.
     */
    protected void onRemoveLockScreen() {
        if (Brand.doAnyBrandsHaveTimeReleasedContentEnabled(getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Add the buttons
            builder.setMessage(R.string.reminder_remove_lock_screen_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.remove_lock_screen, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            removeLockScreen();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .show();

        } else {
            removeLockScreen();
        }
    }

    protected void removeLockScreen() {
        // Unlike login, no lock type is passed. Success shows a toast and reports through
        // onLockScreenDidLogin, the same callback that unlock uses.
        LockScreen.remove(getActivity(), password.getText().toString(), new OnLockScreenLoginListener() {

            @Override
            public void onLockScreenDidLogin() {
                Toast.makeText(getActivity(), R.string.lock_screen_removed, Toast.LENGTH_SHORT).show();

                if (loginListener != null) {
                    loginListener.onLockScreenDidLogin();
                }
            }

            @Override
            public void onLockScreenDidFailLogin() {
                LockScreen.showIncorrectPasswordDialog(getActivity());

                if (loginListener != null) {
                    loginListener.onLockScreenDidFailLogin();
                }
            }
        });

        // clear the edit password text
        password.setText("");
    }

    /**
     * Must be called before the user unlocks, because onUnlock reads the stored lockType at that
     * moment.
     */
    public void setLockType (String type) {
        lockType = type;
    }

    /**
     * Calling this before the fragment starts hides the remove button from the first start onward.
     */
    public void shouldHideRemoveLockScreenButton () {
        hideRemoveLockScreenButton = true;
    }

    public void shouldShowRemoveLockScreenButton () {
        hideRemoveLockScreenButton = false;
    }
}
