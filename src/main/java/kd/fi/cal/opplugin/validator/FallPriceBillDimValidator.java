package kd.fi.cal.opplugin.validator;

/**
 * 跌价计提单校验维度
 *
 * The provision bill is checked by the same rule as the reversal bill: both bills of the period
 * are read together, so a provision line may not repeat the material/material group plus
 * set-dimension key of another provision or reversal line of the same period.
 */
public class FallPriceBillDimValidator extends FallPriceRevBillDimValidator {
}
