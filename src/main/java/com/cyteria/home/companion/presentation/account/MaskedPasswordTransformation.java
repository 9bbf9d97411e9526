/*
 * Masks a password field by showing a view of its text that has the same length as the source, but
 * every character reads as '*'. The wrapper keeps a reference to the live source rather than a
 * copy.
 */
package com.cyteria.home.companion.presentation.account;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * Transforms password characters to asterisks (*)
 */

public class MaskedPasswordTransformation extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new MaskedCharSequence(source);
    }

    private class MaskedCharSequence implements CharSequence {

        private CharSequence source;

        MaskedCharSequence(CharSequence source) {
            this.source = source;
        }

        @Override
        public int length() {
            return source.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return source.subSequence(start, end);
        }

        @Override
        public char charAt(int index) {
            // The index is ignored, so a source of "abc" shows as "***".
            return '*';
        }
    }
}
