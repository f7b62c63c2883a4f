// Stand-in for EconMC's EconMCMenuApi: only the members this mod calls.
package com.fishguy129.econmc.api;

public class EconMCMenuApi {
}
