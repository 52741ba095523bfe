// Stand-in for CC: Tweaked's IPeripheral (dan200.computercraft.api.peripheral): a block seen by computers as a peripheral.
package dan200.computercraft.api.peripheral;

public interface IPeripheral {
    String getType();

    boolean equals(IPeripheral other);

    default Object getTarget() { return null; }
}
