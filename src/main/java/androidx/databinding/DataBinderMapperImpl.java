package androidx.databinding;

/**
 * The data-binding mapper that DataBindingUtil loads by this name (generated per app): the app's own
 * mapper, com.taltato.hearthstone.DataBinderMapperImpl.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.taltato.hearthstone.DataBinderMapperImpl());
    }
}
