package com.ibm.es.nuvo.util.decimal;

/**
 * Condition that accepts values at or below a bound when inclusive, and strictly below it
 * otherwise.
 */
public class DecimalUpper extends DecimalCondition {

    private Decimal upper;
    private int compValue;


    public DecimalUpper(Decimal upper, boolean inclusive) {
        this.upper = upper;
        // 0 lets a compareTo result of equality pass, while 1 demands that the bound be strictly
        // greater.
        this.compValue = inclusive ? 0 : 1;
    }

    @Override
    public boolean check(Decimal value) {
        // With bound 5 and value 5, compareTo gives 0: the inclusive form passes and the strict
        // form fails.
        return upper.compareTo(value) >= compValue;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DecimalUpper) {
            return upper.equals(((DecimalUpper) o).upper);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + (null == this.upper ? 0 : this.upper.hashCode());
        return hash;
    }

    @Override
    public String toString(String operand) {
        return operand + (compValue == 0 ? "<=" : "<") + this.upper.toString();
    }
}
