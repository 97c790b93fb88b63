// Stand-in for the GPrinter (Jiabo) SDK jar, a printer vendor's jar that no registry serves: only
// the ENABLE switch the app passes to LabelCommand.addTear.
package com.gprinter.command;

public class EscCommand {
    public enum ENABLE {
        OFF(0), ON(1);

        private final byte value;

        ENABLE(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }
}
