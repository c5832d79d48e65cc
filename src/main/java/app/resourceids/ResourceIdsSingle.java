/*
 * One public static, non-final integer identifier named cardCorner.
 */
package app.resourceids;

/**
 * 资源ID常量类
 */
public abstract class ResourceIdsSingle {
    public static int cardCorner =  2131231194;
}
