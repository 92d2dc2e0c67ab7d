// Stand-in for the Paper 1.21.4 server (see README.md): an attribute with its base value and no modifiers.
package standin;

import org.bukkit.attribute.AttributeInstance;

public class StandInAttribute implements AttributeInstance {
    private double base = 20;

    @Override public double getBaseValue() { return base; }
    @Override public void setBaseValue(double value) { base = value; }
    @Override public double getValue() { return base; }
}
