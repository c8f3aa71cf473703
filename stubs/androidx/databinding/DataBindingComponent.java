// Stand-in for androidx.databinding's DataBindingComponent (databinding-runtime, not on Maven
// Central): used as a type only.
package androidx.databinding;

public interface DataBindingComponent {
}
