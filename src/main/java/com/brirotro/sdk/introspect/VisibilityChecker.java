/*
 * Decides whether creators, fields, getters, is-getters and setters are visible, each judged by
 * its own Jackson JsonAutoDetect.Visibility level. Std keeps the five levels in final fields. Each
 * with* method returns this when the level does not change, or a new Std with only that one level
 * replaced. DEFAULT is built from the JsonAutoDetect annotation on Std itself. Any
 * Visibility.DEFAULT passed to a with* method or to the single-level constructor is replaced by
 * DEFAULT's level for that kind. Overloads taking annotated wrappers unwrap them and defer to the
 * reflection overloads.
 */
package com.brirotro.sdk.introspect;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.brirotro.sdk.annotation.AccessorKind;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

/**
 * 判断创建器、字段、getter、is-getter、setter 是否可见
 */
public interface VisibilityChecker<T extends VisibilityChecker<T>> {

	public boolean isCreatorVisible(Member m);

	public boolean isCreatorVisible(BeanProperty m);

	public boolean isSetterVisible(AnnotatedMethod m);

	public boolean isSetterVisible(Method m);

	public boolean isGetterVisible(AnnotatedMethod m);

	public boolean isGetterVisible(Method m);

	public boolean isIsGetterVisible(AnnotatedMethod m);

	public boolean isIsGetterVisible(Method m);

	public boolean isFieldVisible(AnnotatedField m);

	public boolean isFieldVisible(Field f);

	/*
    /**********************************************************************
    /* VisibilityChecker 过滤set相关接口，返回值T
    /**********************************************************************
     */

	public T withOverrides(JsonAutoDetect src);

	public T withVisibility(AccessorKind type, Visibility v);

	/**
	 * 针对CREATOR、FIELD、GETTER、IS_GETTER、SETTER可见性进行设置
	 */
	public T withAllVisibility(Visibility v);

	public T withCreatorVisibility(Visibility v);

	public T withFieldVisibility(Visibility v);

	public T withGetterVisibility(Visibility v);

	public T withIsGetterVisibility(Visibility v);

	public T withSetterVisibility(Visibility v);

	/*
    /**********************************************************************
    /* 标准实现
    /**********************************************************************
     */

	@JsonAutoDetect(fieldVisibility = Visibility.PUBLIC_ONLY,
			getterVisibility = Visibility.PUBLIC_ONLY,
			isGetterVisibility = Visibility.PUBLIC_ONLY,
			setterVisibility = Visibility.ANY,
			creatorVisibility = Visibility.ANY)
	class Std
			implements VisibilityChecker<Std>,
			Serializable
	{
		public static final long serialVersionUID = 1L;

		/**
		 * Shared default checker, assigned in the static block below: fields, getters and
		 * is-getters PUBLIC_ONLY, setters and creators ANY.
		 */
		public static final Std DEFAULT;
		static {
			// The with* methods and the single-level constructor read DEFAULT to resolve
			// Visibility.DEFAULT, so it must be assigned here before they run.
			JsonAutoDetect ann = Std.class.getAnnotation(JsonAutoDetect.class);
			DEFAULT = new Std(ann);
		}

		/**
		 * 各类访问器的可见性
		 */
		public final Visibility getterVisibility;
		public final Visibility isGetterVisibility;
		public final Visibility setterVisibility;

		public final Visibility creatorVisibility;
		public final Visibility fieldVisibility;

		/*
		/**********************************************************************
		/* Construction
		/**********************************************************************
		 */

		public Std(JsonAutoDetect ann)
		{
			// Copies each level as declared on the annotation; unlike the other paths, a
			// Visibility.DEFAULT value is kept here, not resolved.
			getterVisibility = ann.getterVisibility();
			isGetterVisibility = ann.isGetterVisibility();
			setterVisibility = ann.setterVisibility();
			creatorVisibility = ann.creatorVisibility();
			fieldVisibility = ann.fieldVisibility();
		}

		/**
		 * Argument order is getter, isGetter, setter, creator, field; each with* method relies on
		 * this order when copying the four levels it keeps.
		 */
		public Std(Visibility getter, Visibility isGetter,
				   Visibility setter, Visibility creator, Visibility field)
		{
			getterVisibility = getter;
			isGetterVisibility = isGetter;
			setterVisibility = setter;
			creatorVisibility = creator;
			fieldVisibility = field;
		}

		public Std(Visibility v) {
			// One DEFAULT level cannot cover all five kinds, so each kind takes DEFAULT's own
			// level, e.g. ANY for setters but PUBLIC_ONLY for getters.
			if (v == Visibility.DEFAULT) { // sanity check
				Std std = Std.getDefault();
				getterVisibility = std.getterVisibility;
				isGetterVisibility = std.isGetterVisibility;
				setterVisibility = std.setterVisibility;
				creatorVisibility = std.creatorVisibility;
				fieldVisibility = std.fieldVisibility;
			} else {
				// Any other level, such as NONE, is applied to all five kinds alike.
				getterVisibility = isGetterVisibility = setterVisibility
						= creatorVisibility = fieldVisibility = v;
			}
		}

		/**
		 * 返回标准实现的默认过滤器
		 */
		public static Std getDefault() { return DEFAULT; }

		@Override
		public Std withGetterVisibility(Visibility v)
		{
			// Example: withGetterVisibility(DEFAULT) becomes PUBLIC_ONLY; if the getter level is
			// already PUBLIC_ONLY, this same instance is returned and no object is built.
			if (v == Visibility.DEFAULT) {
				v = DEFAULT.getterVisibility;
			}
			if (getterVisibility == v) {
				return this;
			}
			return new Std(v, isGetterVisibility, setterVisibility,
					creatorVisibility, fieldVisibility);
		}

		@Override
		public Std withIsGetterVisibility(Visibility v)
		{
			if (v == Visibility.DEFAULT) {
				v = DEFAULT.isGetterVisibility;
			}
			if (isGetterVisibility == v) {
				return this;
			}
			return new Std(getterVisibility, v, setterVisibility,
					creatorVisibility, fieldVisibility);
		}

		@Override
		public Std withSetterVisibility(Visibility v)
		{
			// For setters DEFAULT resolves to ANY, DEFAULT's setter level.
			if (v == Visibility.DEFAULT) {
				v = DEFAULT.setterVisibility;
			}
			if (setterVisibility == v) {
				return this;
			}
			return new Std(getterVisibility, isGetterVisibility, v,
					creatorVisibility, fieldVisibility);
		}

		@Override
		public Std withCreatorVisibility(Visibility v)
		{
			// For creators DEFAULT resolves to ANY.
			if (v == Visibility.DEFAULT) {
				v = DEFAULT.creatorVisibility;
			}
			if (creatorVisibility == v) {
				return this;
			}
			return new Std(getterVisibility, isGetterVisibility, setterVisibility,
					v, fieldVisibility);
		}

		@Override
		public Std withFieldVisibility(Visibility v)
		{
			// For fields DEFAULT resolves to PUBLIC_ONLY.
			if (v == Visibility.DEFAULT) {
				v = DEFAULT.fieldVisibility;
			}
			if (fieldVisibility == v) {
				return this;
			}
			return new Std(getterVisibility, isGetterVisibility, setterVisibility,
					creatorVisibility, v);
		}

		@Override
		public Std withVisibility(AccessorKind methodType, Visibility v)
		{
			// ALL goes to withAllVisibility, which replaces every level at once. A kind matched by
			// no case leaves the checker unchanged.
			switch (methodType) {
				case CREATOR: return withCreatorVisibility(v);
				case FIELD: return withFieldVisibility(v);
				case GETTER: return withGetterVisibility(v);
				case SETTER: return withSetterVisibility(v);
				case IS_GETTER: return withIsGetterVisibility(v);
				case ALL: return withAllVisibility(v);
			}
			return this;
		}

		/*
		/**********************************************************************
		/* Public API
		/**********************************************************************
		 */

		@Override
		public String toString() {
			return "[Visibility:"
					+" getter: "+getterVisibility
					+", isGetter: "+isGetterVisibility
					+", setter: "+setterVisibility
					+", creator: "+creatorVisibility
					+", field: "+fieldVisibility
					+"]";
		}

		@Override
		public boolean isCreatorVisible(Member m) {
			// Visibility.isVisible judges the member's modifiers against the level, e.g.
			// PUBLIC_ONLY accepts only public members and ANY accepts all.
			return creatorVisibility.isVisible(m);
		}

		@Override
		public boolean isGetterVisible(Method m) {
			return getterVisibility.isVisible(m);
		}

		@Override
		public boolean isSetterVisible(Method m) {
			return setterVisibility.isVisible(m);
		}

		@Override
		public boolean isFieldVisible(Field f) {
			return fieldVisibility.isVisible(f);
		}

		@Override
		public boolean isCreatorVisible(BeanProperty m) {
			// Unwraps the property to its reflection member; for a VirtualProperty that member is
			// null.
			return isCreatorVisible(m.getMember());
		}

		@Override
		public boolean isSetterVisible(AnnotatedMethod m) {
			return isSetterVisible(m.getAnnotated());
		}

		@Override
		public boolean isGetterVisible(AnnotatedMethod m) {
			return isGetterVisible(m.getAnnotated());
		}

		@Override
		public boolean isFieldVisible(AnnotatedField m) {
			return isFieldVisible(m.getAnnotated());
		}

		@Override
		public boolean isIsGetterVisible(AnnotatedMethod m) {
			return isIsGetterVisible(m.getAnnotated());
		}

		@Override
		public boolean isIsGetterVisible(Method m) {
			// Is-getters have their own level, separate from getters, so is-methods can be hidden
			// while get-methods stay visible, or the reverse.
			return isGetterVisibility.isVisible(m);
		}

		@Override
		public Std withAllVisibility(Visibility v)
		{
			// Returns the shared DEFAULT itself rather than a new object with the same levels.
			if (v == Visibility.DEFAULT) {
				return DEFAULT;
			}
			return new Std(v);
		}

		@Override
		public Std withOverrides(JsonAutoDetect ann)
		{
			// A null annotation means there is nothing to override.
			if (ann == null) {
				return this;
			}
			// Applies the five annotation levels one at a time. A level given as
			// Visibility.DEFAULT resolves to DEFAULT's level for that kind, not to this checker's
			// current one. Each step returns its receiver when unchanged, so an annotation that
			// matches the current levels builds no object.
			return this.withGetterVisibility(ann.getterVisibility())
					.withIsGetterVisibility(ann.isGetterVisibility())
					.withSetterVisibility(ann.setterVisibility())
					.withCreatorVisibility(ann.creatorVisibility())
					.withFieldVisibility(ann.fieldVisibility());
		}
	}
}
