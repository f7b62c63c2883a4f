// Stand-in for Curios' ICuriosItemHandler: only the members this mod calls.
package top.theillusivec4.curios.api.type.capability;

public interface ICuriosItemHandler {
}
