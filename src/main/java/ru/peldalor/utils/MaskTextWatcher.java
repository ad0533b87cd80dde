package ru.peldalor.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps a field's digits in the mask's form: each '#' takes the next digit typed, the mask's other
 * characters are put between them (a digit of the mask also stands for the same digit typed in its
 * place). With "8 (###) ###-##-##", "89001234567" reads "8 (900) 123-45-67".
 */
public class MaskTextWatcher implements TextWatcher {

    private final String mask;
    private boolean formatting;

    public MaskTextWatcher(String mask) {
        this.mask = mask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) return;
        String digits = s.toString().replaceAll("\\D", "");
        StringBuilder text = new StringBuilder();
        int d = 0;
        for (int i = 0; i < mask.length() && d < digits.length(); i++) {
            char m = mask.charAt(i);
            if (m == '#') {
                text.append(digits.charAt(d++));
            } else {
                text.append(m);
                if (m == digits.charAt(d)) d++;
            }
        }
        formatting = true;
        s.replace(0, s.length(), text);
        formatting = false;
    }
}
