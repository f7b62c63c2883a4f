// Stand-in for EconMC's EconMCApi: only the members this mod calls.
package com.fishguy129.econmc.api;

public class EconMCApi {
}
