/*
 * Request body with a single type and a types_or list; the list is stored by reference, not
 * copied.
 */
package com.jaldarix.ttwk.net;

import java.util.ArrayList;

public final class MlTagSearch_C extends TKNwModel.Request {
    private String type;
    private ArrayList<String> types_or;

    public void setType(String type) {
        this.type = type;
    }

    public void setTypes_or(ArrayList<String> types_or) {
        this.types_or = types_or;
    }
}
