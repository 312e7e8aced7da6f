// Stands in for the Siemens phone's own API: the phone's built-in icons, here blank.
package com.siemens.mp.resource;

import javax.microedition.lcdui.Image;

public class Resource {
    public static Image getCenterKeyIcon(int type) {
        return Image.createImage(16, 16);
    }
}
