package ru.peldalor.events;

/**
 * The basket's bonus switch, turned on or off.
 */
public class UseBonusEvent {

    private final boolean useBonus;

    public UseBonusEvent(boolean useBonus) {
        this.useBonus = useBonus;
    }

    public boolean isUseBonus() {
        return useBonus;
    }
}
