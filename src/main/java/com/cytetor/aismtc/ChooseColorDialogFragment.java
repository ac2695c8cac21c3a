package com.cytetor.aismtc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Lets the user pick a material colour. The hosting activity gives the colours already taken and
 * receives the choice; the dialog then closes.
 */
public class ChooseColorDialogFragment extends DialogFragment implements ChooseColorView.ColorChoiceListener {

    public interface ChooseColorListener {
        void OnColorChoosed(int color);

        int[] GetForbiddenColors();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ChooseColorView view = new ChooseColorView(getActivity());
        view.setForbiddenColors(((ChooseColorListener) getActivity()).GetForbiddenColors());
        view.setColorChoiceListener(this);

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
    }

    @Override
    public void onColorChoice(int color) {
        ((ChooseColorListener) getActivity()).OnColorChoosed(color);
        dismiss();
    }
}
