// Stand-in for authlib's Property: only the members this mod calls.
package com.mojang.authlib.properties;

public class Property {
}
