/*
 * Stands for the interface that the data-binding compiler generates; with no binding adapters of
 * the app's own, it has no members.
 */
package androidx.databinding;

/**
 * Every binding constructor in DataBinderMapperImpl takes it as its first argument.
 */
public interface DataBindingComponent {
}
