// Stand-in for Minecraft's DefaultVertexFormat: only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    // NEW_ENTITY
    public static final VertexFormat f_85812_ = new VertexFormat("new_entity");
    // POSITION_COLOR
    public static final VertexFormat f_85815_ = new VertexFormat("position_color");
}
