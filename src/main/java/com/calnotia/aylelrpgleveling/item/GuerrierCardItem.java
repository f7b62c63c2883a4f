package com.calnotia.aylelrpgleveling.item;

public class GuerrierCardItem extends ClassCardItem {

    @Override
    public String getCardId() {
        return "guerrier";
    }
}
