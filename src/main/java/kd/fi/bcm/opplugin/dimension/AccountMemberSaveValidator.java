package kd.fi.bcm.opplugin.dimension;

/**
 * Account members are checked as every dimension member is.
 */
public class AccountMemberSaveValidator extends DimensionMemberSaveValidator {
}
