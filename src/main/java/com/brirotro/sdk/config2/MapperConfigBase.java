package com.brirotro.sdk.config2;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.brirotro.sdk.annotation.AccessorKind;
import com.brirotro.sdk.core.ConfigOverride;
import com.brirotro.sdk.type.TypeFactory;
import com.brirotro.sdk.util.RootNameLookup;
import com.brirotro.sdk.introspect.ClassIntrospector;
import com.brirotro.sdk.introspect.MixInResolver;
import com.brirotro.sdk.introspect.VisibilityChecker;
import com.brirotro.sdk.serial.AnnotationIntrospector;
import com.brirotro.sdk.serial.JavaType;
import com.brirotro.sdk.serial.MapperFeature;
import com.brirotro.sdk.serial.PropertyName;
import com.brirotro.sdk.serial.PropertyNamingStrategy;
import com.brirotro.sdk.jsontype.SubtypeResolver;
import com.brirotro.sdk.jsontype.TypeResolverBuilder;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Base class for mapper configuration objects, holding mix-in, subtype,
 * root name, view and attribute settings.
 */
public abstract class MapperConfigBase
        <CFG extends ConfigFeature, T extends MapperConfigBase<CFG,T>>
        extends MapperConfig<T>
        implements Serializable
{
    /*
    /**********************************************************
    /* Constants
    /**********************************************************
     */

    /**
     * Default feature set, collected from {@link MapperFeature}.
     */
    public final static int DEFAULT_FEATURES = MapperConfig.collectFeatures(MapperFeature.class);
    
    /*
    /**********************************************************
    /* Immutable config settings
    /**********************************************************
     */

    /**
     * Provider for mix-in annotations to use, if any.
     */
    public final MixInResolver mixIns;

    /**
     * Core service for dealing with Polymorphic type resolution.
     */
    public final SubtypeResolver subtypeResolver;
    
    /**
     * Used by both findRootName overloads whenever no explicit root name is set.
     */
    public final RootNameLookup rootNameLookup;

    /**
     * Explicitly defined root name to use, if any; if null, the root name
     * lookup is used.
     */
    public final PropertyName rootName;

    /**
     * Name of currently active view, if any.
     */
    public final Class<?> _view;

    /**
     * Contextual attributes.
     */
    public final ContextAttributes _attributes;

    /*
    /**********************************************************
    /* Life-cycle, constructors
    /**********************************************************
     */

    /**
     * Constructor used to create and initialize a configuration instance.
     */
    public MapperConfigBase(BaseSettings base,
            SubtypeResolver str, MixInResolver mixins,
            RootNameLookup rootNames)
    {
        // A new configuration starts with DEFAULT_FEATURES, no explicit root name, no active view
        // and empty context attributes.
        super(base, DEFAULT_FEATURES);
        mixIns = mixins;
        subtypeResolver = str;
        rootNameLookup = rootNames;
        rootName = null;
        _view = null;
        _attributes = ContextAttributes.getEmpty();
    }

    /**
     * Copy constructor.
     */
    public MapperConfigBase(MapperConfigBase<CFG,T> src)
    {
        // All fields are final, so each copy constructor copies the source and replaces only the
        // settings it is given. Fluent "with" methods therefore yield new instances and leave this
        // one unchanged.
        super(src);
        mixIns = src.mixIns;
        subtypeResolver = src.subtypeResolver;
        rootNameLookup = src.rootNameLookup;
        rootName = src.rootName;
        _view = src._view;
        _attributes = src._attributes;
    }

    /**
     * Replaces only the subtype resolver; every other setting comes from src.
     */
    public MapperConfigBase(MapperConfigBase<CFG,T> src, SubtypeResolver str)
    {
        super(src);
        mixIns = src.mixIns;
        subtypeResolver = str;
        rootNameLookup = src.rootNameLookup;
        rootName = src.rootName;
        _view = src._view;
        _attributes = src._attributes;
    }

    /**
     * Replaces only the root name; passing null makes findRootName fall back to the root name
     * lookup.
     */
    public MapperConfigBase(MapperConfigBase<CFG,T> src, PropertyName rootName)
    {
        super(src);
        mixIns = src.mixIns;
        subtypeResolver = src.subtypeResolver;
        rootNameLookup = src.rootNameLookup;
        this.rootName = rootName;
        _view = src._view;
        _attributes = src._attributes;
    }

    /**
     * Replaces only the active view; null means no view is active.
     */
    public MapperConfigBase(MapperConfigBase<CFG,T> src, Class<?> view)
    {
        super(src);
        mixIns = src.mixIns;
        subtypeResolver = src.subtypeResolver;
        rootNameLookup = src.rootNameLookup;
        rootName = src.rootName;
        _view = view;
        _attributes = src._attributes;
    }

    /**
     * Replaces only the mix-in resolver.
     */
    public MapperConfigBase(MapperConfigBase<CFG,T> src, MixInResolver mixins)
    {
        super(src);
        mixIns = mixins;
        subtypeResolver = src.subtypeResolver;
        rootNameLookup = src.rootNameLookup;
        rootName = src.rootName;
        _view = src._view;
        _attributes = src._attributes;
    }

    /**
     * Replaces only the context attributes.
     */
    public MapperConfigBase(MapperConfigBase<CFG,T> src, ContextAttributes attr)
    {
        super(src);
        mixIns = src.mixIns;
        subtypeResolver = src.subtypeResolver;
        rootNameLookup = src.rootNameLookup;
        rootName = src.rootName;
        _view = src._view;
        _attributes = attr;
    }

    /**
     * Replaces the mix-in resolver and the root name lookup together; everything else comes from
     * src.
     */
    public MapperConfigBase(MapperConfigBase<CFG,T> src, MixInResolver mixins,
            RootNameLookup rootNames)
    {
        super(src);
        mixIns = mixins;
        subtypeResolver = src.subtypeResolver;
        rootNameLookup = rootNames;
        rootName = src.rootName;
        _view = src._view;
        _attributes = src._attributes;
    }

    /**
     * Replaces the mapper feature bits through the superclass; the fields here are copied from
     * src.
     */
    public MapperConfigBase(MapperConfigBase<CFG,T> src, int mapperFeatures)
    {
        super(src, mapperFeatures);
        mixIns = src.mixIns;
        subtypeResolver = src.subtypeResolver;
        rootNameLookup = src.rootNameLookup;
        rootName = src.rootName;
        _view = src._view;
        _attributes = src._attributes;
    }

    /**
     * Replaces the base settings through the superclass; the fields here are copied from src.
     */
    public MapperConfigBase(MapperConfigBase<CFG,T> src, BaseSettings base)
    {
        super(src, base);
        mixIns = src.mixIns;
        subtypeResolver = src.subtypeResolver;
        rootNameLookup = src.rootNameLookup;
        rootName = src.rootName;
        _view = src._view;
        _attributes = src._attributes;
    }
    
    /*
    /**********************************************************
    /* Factory methods
    /**********************************************************
     */

    public abstract T withClassIntrospector(ClassIntrospector ci);

    public abstract T withAnnotationIntrospector(AnnotationIntrospector ai);
    
    public abstract T withInsertedAnnotationIntrospector(AnnotationIntrospector ai);

    public abstract T withAppendedAnnotationIntrospector(AnnotationIntrospector ai);

    public abstract T withViewMatcher(VisibilityChecker<?> vc);
    
    public abstract T withHandlerInstantiator(HandlerInstantiator hi);

    public abstract T withPropertyNamingStrategy(PropertyNamingStrategy strategy);

    public abstract T withSubtypeResolver(SubtypeResolver str);

    public abstract T withTypeResolver(TypeResolverBuilder<?> trb);

    public abstract T withDateFormat(DateFormat df);
    
    public abstract T withLocale(Locale l);

    public abstract T withTimeZone(TimeZone tz);

    /**
     * Fluent factory method that returns a configuration instance
     * with the given context attributes.
     */
    public abstract T withAttributes(ContextAttributes attributes);

    /**
     * Convenience method that delegates to {@link #withAttributes(ContextAttributes)}.
     */
    public T withAttribute(Object key, Object value) {
        // Builds on the current attributes and passes the result to
        // withAttributes(ContextAttributes), so subclasses control how the new instance is made.
        return withAttributes(getAttributes().withSharedAttribute(key, value));
    }

    /**
     * Convenience method that delegates to {@link #withAttributes(ContextAttributes)}.
     */
    public T withAttributes(Map<?,?> attrs) {
        return withAttributes(getAttributes().withSharedAttributes(attrs));
    }

    /**
     * Convenience method that delegates to {@link #withAttributes(ContextAttributes)}.
     */
    public T withoutAttribute(Object key) {
        return withAttributes(getAttributes().withoutSharedAttribute(key));
    }

    /**
     * Returns a configuration instance with the given root name.
     *
     * @param rootName Root name to use; null removes an explicitly configured name.
     */
    public abstract T withRootName(PropertyName rootName);
    
    /**
     * A null string maps to a null PropertyName, which removes the explicit name; any other value
     * is wrapped with PropertyName.construct.
     */
    public T withRootName(String rootName) {
        if (rootName == null) { // to remove explicitly configured name:
            return withRootName((PropertyName) null);
        }
        return withRootName(PropertyName.construct(rootName));
    }

    public abstract T withFormat(TypeFactory tf);

    public abstract T withConfigOverride(ConfigOverride override);
    
    /**
     * Returns a configuration instance with the given active view.
     * 
     * @param view Active view to use
     */
    public abstract T withView(Class<?> view);

    /**
     * Returns a configuration instance with the given visibility
     * for the given kind of accessor.
     */
    public abstract T withVisibility(AccessorKind forMethod, JsonAutoDetect.Visibility visibility);

    /*
    /**********************************************************
    /* Simple accessors from MapperConfig
    /**********************************************************
     */

    @Override
    public final SubtypeResolver getSubtypeResolver() {
        return subtypeResolver;
    }

    /**
     * Copying is not supported at this level; this always throws.
     */
    @Override
    public ClassIntrospector.Builder copy() {
        throw new UnsupportedOperationException();
    }
    
    /*
    /**********************************************************
    /* Simple accessors
    /**********************************************************
     */

    /**
     * Explicitly configured root name, if any.
     */
    public final PropertyName getRootName() {
        return rootName;
    }

    /**
     * Returns null when no name is configured explicitly; otherwise only the simple name is
     * returned.
     */
    @Deprecated
    public final String getRootNameString() {
        if (rootName == null) {
            return null;
        }
        return rootName.getSimpleName();
    }

    /**
     * Value reported by the mix-in resolver.
     */
    public final int getFeatures() {
        // This delegates to the mix-in resolver, so mixIns must be non-null here.
        return mixIns.getFeatures();
    }

    /**
     * Looks up the mix-in class for the given target class, if any.
     */
    @Override
    public final Class<?> findMixInClass(Class<?> target) {
        // There is no null check, so mixIns must be set before mix-in lookups happen.
        return mixIns.findMixInClassFor(target);
    }

    /**
     * Returns the explicitly configured root name, or one looked up for the type.
     */
    @Override
    public PropertyName findRootName(JavaType rootType)
    {
        // An explicit root name takes precedence for every type; the lookup is used only when none
        // is set.
        if (rootName != null) {
            return rootName;
        }
        return rootNameLookup.findRootName(rootType, this);
    }

    /**
     * Returns the explicitly configured root name, or one looked up for the class.
     */
    @Override
    public PropertyName findRootName(Class<?> rawRootType)
    {
        // Same precedence as the JavaType overload: the explicit name first, then the lookup.
        if (rootName != null) {
            return rootName;
        }
        return rootNameLookup.findRootName(rawRootType, this);
    }
    
    /**
     * Returns null when no view is active.
     */
    @Override
    public final Class<?> getActiveView() { return _view; }

    @Override
    public final ContextAttributes getAttributes() { return _attributes; }
}
