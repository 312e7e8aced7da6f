// Stands in for the Siemens phone's own API: a command that the phone shows with an icon. The emulator shows
// the label only.
package com.siemens.mp.lcdui;

import javax.microedition.lcdui.Image;

public class Command extends javax.microedition.lcdui.Command {
    public Command(String label, int commandType, int priority, Image icon) {
        super(label, commandType, priority);
    }
}
