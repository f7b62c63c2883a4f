// Stand-in for Mojang's Tesselator: only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class Tesselator {
}
