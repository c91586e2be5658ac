// Stand-in for the host platform: text helpers.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
