package com.calnotia.aylelrpgleveling.item;

public class MageCardItem extends ClassCardItem {

    @Override
    public String getCardId() {
        // Card definitions are looked up in ClassCardRegistry with this id.
        return "mage";
    }
}
