// Stand-in for Curios' CurioChangeEvent: only the members this mod calls.
package top.theillusivec4.curios.api.event;

public class CurioChangeEvent {
}
