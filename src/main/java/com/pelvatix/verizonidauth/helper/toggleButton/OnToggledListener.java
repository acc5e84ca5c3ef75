package com.pelvatix.verizonidauth.helper.toggleButton;

/**
 * Told when the user flips a {@link LabeledSwitch}.
 */
public interface OnToggledListener {
    /**
     * @param labeledSwitch the switch that was flipped
     * @param isOn          its new state
     */
    void onSwitched(LabeledSwitch labeledSwitch, boolean isOn);
}
