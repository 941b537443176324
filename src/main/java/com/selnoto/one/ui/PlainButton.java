/*
 * A Button whose keyReleased override does nothing, so releasing a key never runs Button's own
 * key-release handling.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Button;
import com.codename1.ui.Image;

public class PlainButton extends Button {

    public PlainButton() {
    }

    public PlainButton(Image image) {
        super(image);
    }

    public PlainButton(String text) {
        super(text);
    }

    @Override
    public void keyReleased(int keyCode) {
    }

}
