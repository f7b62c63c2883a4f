// Stand-in for authlib's PropertyMap: only the members this mod calls.
package com.mojang.authlib.properties;

public class PropertyMap {
}
