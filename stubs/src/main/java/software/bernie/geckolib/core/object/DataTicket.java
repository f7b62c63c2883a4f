// Stand-in for GeckoLib's DataTicket: a typed key for data handed to an animation state.
package software.bernie.geckolib.core.object;

public final class DataTicket<D> {
    private final String id;
    private final Class<? extends D> type;

    public DataTicket(String id, Class<? extends D> type) {
        this.id = id;
        this.type = type;
    }

    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return "DataTicket{" + id + "}";
    }
}
