// Stand-in for EconMC's BalanceSavedData: only the members this mod calls.
package com.fishguy129.econmc.data;

public class BalanceSavedData {
}
