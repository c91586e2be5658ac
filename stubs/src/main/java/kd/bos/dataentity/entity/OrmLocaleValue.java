// Stand-in for the host platform: the value of a localized field.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}
