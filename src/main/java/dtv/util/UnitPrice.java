/*
 * Extends BigDecimal with a unit of measure code. Every overridden arithmetic or scaling method
 * wraps the BigDecimal result back into a UnitPrice that carries this object's code. Addition and
 * subtraction reject another UnitPrice whose code differs. They accept a plain BigDecimal, and the
 * result takes this object's code. Methods not overridden here, such as multiply, come straight
 * from BigDecimal and return a plain BigDecimal with no code.
 */
package dtv.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Class to represent amounts on a per count basis. As such it has an unit of measure associated with it. Adding and
 * subtracting UnitPrices will only be allowed if both unit of measure codes are the same.
 */
public class UnitPrice
    extends BigDecimal {

  private static final long serialVersionUID = 1L;

  private final String unitOfMeasureCode_;

  public UnitPrice(int val, String unitOfMeasureCode) {
    super(val);

    unitOfMeasureCode_ = unitOfMeasureCode;
  }

  public UnitPrice(BigDecimal val, String unitOfMeasureCode) {
    // Copying the unscaled value and the scale keeps the exact representation, so 12.50 stays at
    // scale 2 rather than becoming 12.5.
    super(val.unscaledValue(), val.scale());

    unitOfMeasureCode_ = unitOfMeasureCode;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BigDecimal abs() {
    return new UnitPrice(super.abs(), unitOfMeasureCode_);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BigDecimal abs(MathContext argMc) {
    return new UnitPrice(super.abs(argMc), unitOfMeasureCode_);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BigDecimal add(BigDecimal argAugend) {
    // The codes are compared by calling equals on the argument's code, so a UnitPrice argument
    // with a null code throws NullPointerException. For example, 2 EA plus 3 EA gives 5 EA, while
    // 2 EA plus 3 KG throws.
    if (argAugend instanceof UnitPrice && !((UnitPrice) argAugend).getUnitOfMeasureCode().equals(unitOfMeasureCode_)) {
      throw new IllegalArgumentException("Only unitprice of equal unit of measure code can be added");
    }
    return new UnitPrice(super.add(argAugend), unitOfMeasureCode_);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BigDecimal add(BigDecimal argAugend, MathContext argMc) {
    if (argAugend instanceof UnitPrice && !((UnitPrice) argAugend).getUnitOfMeasureCode().equals(unitOfMeasureCode_)) {
      throw new IllegalArgumentException("Only unitprice of equal unit of measure code can be added");
    }
    return new UnitPrice(super.add(argAugend, argMc), unitOfMeasureCode_);
  }

  @Override
  public boolean equals(Object other) {
    // Only another UnitPrice can be equal. The test uses compareTo, so scale and unit of measure
    // code are ignored: 1.0 EA equals 1.00 KG.
    if (!(other instanceof UnitPrice)) {
      return false;
    }
    return compareTo((BigDecimal) other) == 0;
  }

  @Override
  public int hashCode() {
    // Prices equal under compareTo may differ in scale, so the hash is taken without trailing
    // zeros: 1.0 and 1.00 hash alike.
    return stripTrailingZeros().hashCode();
  }

  public String getUnitOfMeasureCode() {
    return unitOfMeasureCode_;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BigDecimal negate() {
    return new UnitPrice(super.negate(), unitOfMeasureCode_);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BigDecimal negate(MathContext argMc) {
    return new UnitPrice(super.negate(argMc), unitOfMeasureCode_);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BigDecimal setScale(int argNewScale) {
    // As with BigDecimal, this throws ArithmeticException when the new scale would need rounding,
    // for example 1.25 to scale 1.
    return new UnitPrice(super.setScale(argNewScale), unitOfMeasureCode_);
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("deprecation")
  @Deprecated
  @Override
  public BigDecimal setScale(int argNewScale, int argRoundingMode) {
    return new UnitPrice(super.setScale(argNewScale, argRoundingMode), unitOfMeasureCode_);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BigDecimal setScale(int argNewScale, RoundingMode argRoundingMode) {
    // For example, 1.005 set to scale 2 with HALF_UP gives 1.01 and keeps the original code.
    return new UnitPrice(super.setScale(argNewScale, argRoundingMode), unitOfMeasureCode_);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BigDecimal subtract(BigDecimal argSubtrahend) {
    // The same code check as add applies, so 5 EA minus 2 EA gives 3 EA, while subtracting a KG
    // price throws.
    if (argSubtrahend instanceof UnitPrice
        && !((UnitPrice) argSubtrahend).getUnitOfMeasureCode().equals(unitOfMeasureCode_)) {
      throw new IllegalArgumentException("Only unitprice of equal unit of measure code can be subtracted");
    }
    return new UnitPrice(super.subtract(argSubtrahend), unitOfMeasureCode_);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BigDecimal subtract(BigDecimal argSubtrahend, MathContext argMc) {
    if (argSubtrahend instanceof UnitPrice
        && !((UnitPrice) argSubtrahend).getUnitOfMeasureCode().equals(unitOfMeasureCode_)) {
      throw new IllegalArgumentException("Only unitprice of equal unit of measure code can be subtracted");
    }
    return new UnitPrice(super.subtract(argSubtrahend, argMc), unitOfMeasureCode_);
  }
}
