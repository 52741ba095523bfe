// Stand-in for Minecraft's StateDefinition (net.minecraft.world.level.block.state): an owner's properties and its
// interned states (made on demand, one object per combination of values).
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    /** Host side: makes the state object for an owner and one combination of values. */
    public interface Factory<O, S> {
        S create(O owner, StateDefinition<O, S> definition, Comparable<?>[] values);
    }

    private final O owner;
    private final List<Property<?>> properties;
    private final Factory<O, S> factory;
    private final Map<List<Comparable<?>>, S> states = new HashMap<>();

    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.properties = properties;
        this.factory = factory;
    }

    public List<Property<?>> getProperties() { return properties; }

    public Property<?> getProperty(String name) {
        for (Property<?> p : properties) if (p.getName().equals(name)) return p;
        return null;
    }

    /** Index of a property in this definition, or -1. */
    public int indexOf(Property<?> property) { return properties.indexOf(property); }

    /** The state whose every property has its first value. */
    public S any() {
        Comparable<?>[] v = new Comparable<?>[properties.size()];
        for (int i = 0; i < v.length; i++) v[i] = properties.get(i).getPossibleValues().get(0);
        return state(v);
    }

    /** The interned state for these values (in property order). */
    public synchronized S state(Comparable<?>[] values) {
        List<Comparable<?>> key = Arrays.asList(values.clone());
        S s = states.get(key);
        if (s == null) {
            s = factory.create(owner, this, values.clone());
            states.put(key, s);
        }
        return s;
    }

    /** Every combination of values, in property order. */
    public List<S> getPossibleStates() {
        List<S> out = new ArrayList<>();
        Comparable<?>[] v = new Comparable<?>[properties.size()];
        fill(0, v, out);
        return out;
    }

    private void fill(int i, Comparable<?>[] v, List<S> out) {
        if (i == v.length) { out.add(state(v)); return; }
        for (Comparable<?> c : properties.get(i).getPossibleValues()) {
            v[i] = c;
            fill(i + 1, v, out);
        }
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                for (Property<?> q : properties)
                    if (q.getName().equals(p.getName())) throw new IllegalArgumentException("Duplicate property " + p.getName() + " on " + owner);
                properties.add(p);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            List<Property<?>> sorted = new ArrayList<>(properties);
            sorted.sort(Comparator.comparing(Property::getName));
            return new StateDefinition<>(owner, List.copyOf(sorted), factory);
        }
    }
}
