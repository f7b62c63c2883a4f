// Stand-in for Minecraft's OptionInstance: only the members this mod calls.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T initial) {
        this.value = initial;
    }

    // get
    public T m_231551_() {
        return value;
    }

    /** Host side: changes the option's value. */
    public void change(T value) {
        this.value = value;
    }
}
