// Stand-in for GeckoLib's DataTickets: only the members this mod calls.
package software.bernie.geckolib.constant;

public class DataTickets {
}
