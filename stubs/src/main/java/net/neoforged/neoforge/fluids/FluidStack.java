// Stand-in for NeoForge's FluidStack: an amount (mB) of one fluid.
package net.neoforged.neoforge.fluids;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0);

    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getFluid() { return isEmpty() ? Fluids.EMPTY : fluid; }

    public int getAmount() { return isEmpty() ? 0 : amount; }

    public void setAmount(int amount) {
        if (this == EMPTY) throw new IllegalStateException("Can't modify the empty stack.");
        this.amount = amount;
    }

    public void grow(int n) { setAmount(amount + n); }

    public void shrink(int n) { setAmount(amount - n); }

    public boolean isEmpty() { return this == EMPTY || fluid == Fluids.EMPTY || amount <= 0; }

    public FluidStack copyWithAmount(int n) { return isEmpty() ? EMPTY : new FluidStack(fluid, n); }

    public static boolean isSameFluid(FluidStack a, FluidStack b) { return a.getFluid() == b.getFluid(); }

    /** The stand-in's fluid stacks carry no components, so this compares the fluids. */
    public static boolean isSameFluidSameComponents(FluidStack a, FluidStack b) { return isSameFluid(a, b); }

    @Override
    public String toString() { return getAmount() + " mB " + getFluid(); }
}
