/*
 * Picks the value editor a filter rule shows for an attribute and operator pair. create switches
 * on the operator; IS and IS_NOT, the two inequality operators and IN_RANGE then switch on the
 * attribute through the three private helpers, while the other operators choose directly. Each
 * path either builds a new editor or leaves null, and a null result ends in
 * IllegalArgumentException, so callers only ever receive an editor for a supported pair.
 */
package bratenia.ccma.argpanes;

import static bratenia.ccma.ui.field.RangeField2.andConnectorText;
import static bratenia.ccma.ui.field.RangeField2.toConnectorText;
import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.core.units.ExpressionValue;
import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.core.model.compoundsets.filter.Attribute;
import bratenia.ccma.core.model.compoundsets.filter.FilterOperator;
import bratenia.ccma.core.model.compoundsets.filter.FilterOperator.FilterValueType;
import bratenia.ccma.libman.LibManResources;

final class ArgPaneFactory {
  /**
   * Limits passed as long bounds 0 and 99999, shared by the single-value and range editors built
   * for CLUSTERS.
   */
  private static final ExpressionValue clusterRange = ExpressionValue.of(0L, 99999L);

  /**
   *
   * @param field Field to match
   * @param operator Operator to match
   *
   * @return chosen ArgPane
   */
  static ValueEditor create(final Attribute field,
                                final FilterOperator operator,
                                final SmartCsDialog dialog)
  {
    // All three arguments must be non-null on every call, although only the compound-set editor
    // uses the dialog.
    checkNotNull(field);
    checkNotNull(operator);
    checkNotNull(dialog);

    ValueEditor argPane = null;
    switch(operator) {
      // Same argpane for IS and IS_NOT, all that's required is the field be known
      case IS:
      case IS_NOT: {
        argPane = createFieldPane(field);
        break;
      }

      case CONTAINS:
      case DOES_NOT_CONTAIN: {
        // A STRING attribute gets free text; OPTIMAL_PH is the only other attribute accepted here
        // and gets a single pH number, while any other attribute leaves null and reaches the
        // exception below.
        if (field.getValueType() == FilterValueType.STRING) {
          argPane = new TextRuleRow();
        }
        else if (field == Attribute.OPTIMAL_PH) {
          // A null unit text means no unit label is added beside the number.
          argPane = new NumericArgPane(AppDefaults.phRange, null);
        }
        break;
      }
      case STARTS_WITH:
      case ENDS_WITH: {
        // Only STRING works with the following two operators
        if (field.getValueType() == FilterValueType.STRING) {
          argPane = new TextRuleRow();
        }
        break;
      }

      case IS_UNSPECIFIED:
      case IS_KNOWN:
      case IS_UNKNOWN: {
        // These operators take no argument, so one editor serves them for any attribute.
        argPane = new UnspecifiedArgPane();
        break;
      }

      case IS_GREATER_THAN:
      case IS_LESS_THAN: {
        argPane = createInequalityPane(field);
        break;
      }

      case IN_RANGE: {
        argPane = createRangePane(field);
        break;
      }

      case IS_AFTER:
      case IS_BEFORE: {
        // Date operators get a date editor whatever the attribute is; no field check is made here.
        argPane = new DateArgPane();
        break;
      }

      case CONTAINS_RANGE:
      case DOES_NOT_CONTAIN_RANGE: {
        // Only OPTIMAL_PH supports range containment, and its editor joins the two ends with the
        // "to" connector rather than "and".
        if (field == Attribute.OPTIMAL_PH) {
          argPane = new RangeArgPane(
              FilterValueType.DOUBLE_RANGE, null, AppDefaults.phRange, 0.0, toConnectorText);
        }
        break;
      }

      case IN_COMPOUND_SET:
      case NOT_IN_COMPOUND_SET: {
        argPane = new CompoundSetArgPane(dialog);
        break;
      }

      // Operators without a case leave argPane null.
      default: {
        break;
      }
    }

    // Single failure point for create: for example, STARTS_WITH on CCID, which is not a STRING
    // attribute, arrives here with null and throws.
    if (argPane == null) {
      throw new IllegalArgumentException("This factory has no ArgPane for: " + field + " " + operator);
    }
    return argPane;
  }

  /**
   * Maps an attribute to the editor for matching an exact value; create has already rejected a
   * null field. Unlisted attributes return null, which create turns into an exception. OPTIMAL_PH
   * gets a range editor here, so IS on pH takes a range, and VERSION takes a date.
   */
  private static ValueEditor createFieldPane(final Attribute field) {
    switch(field) {
        case NAME:
        case AUTHOR:
        case COMMENT:
        case PULSE_SEQ:
        case MOLECULAR_FORMULA:
          return new TextRuleRow();

        case CCID:
          return new NumericArgPane(AppDefaults.ccidRange, null);

        case CLUSTERS:
          return new NumericArgPane(clusterRange, null);

        case VERSION:
          return new DateArgPane();

        case MAGNET_FREQ:
          // MAGNET_FREQ is the only attribute whose editor shows a unit label.
          return new NumericArgPane(AppDefaults.magnetFreqRange, LibManResources.argPanelMHzUnitText$);

        case OPTIMAL_PH:
          return new RangeArgPane(
              FilterValueType.DOUBLE_RANGE, null, AppDefaults.phRange, 0.0, toConnectorText);

        case MOLECULAR_WEIGHT:
          return new NumericArgPane(AppDefaults.molecularWeightRange, null);

        case FIT_STYLE:
          return new FitStyleArgPane();
      default: { 
      }
    }
    return null;
  }

  /**
   * Only CCID, CLUSTERS, MAGNET_FREQ and MOLECULAR_WEIGHT can be compared with greater or less
   * than; any other attribute, VERSION and OPTIMAL_PH included, throws here with its own message.
   */
  private static NumericArgPane createInequalityPane(

      final Attribute field)
  {
    NumericArgPane argPane = null;

    if (field != null) {
      switch(field) {
        case CCID: {
          argPane = new NumericArgPane(AppDefaults.ccidRange, null);
          break;
        }

        case CLUSTERS: {
          argPane = new NumericArgPane(clusterRange, null);
          break;
        }

        case MAGNET_FREQ: {
          argPane = new NumericArgPane(AppDefaults.magnetFreqRange, LibManResources.argPanelMHzUnitText$);
          break;
        }

        case MOLECULAR_WEIGHT: {
          argPane = new NumericArgPane(AppDefaults.molecularWeightRange, null);
          break;
        }
        default: { 
        }
      }
    }

    if (argPane == null) {
      throw new IllegalArgumentException("This factory has no Inequality ArgPane for: " + field);
    }
    return argPane;
  }

  /**
   * CCID and CLUSTERS get LONG_RANGE editors and the rest DOUBLE_RANGE; only OPTIMAL_PH uses the
   * "to" connector, the others "and".
   */
  private static ValueEditor createRangePane(
      final Attribute field) {
    ValueEditor argPane = null;

    if (field != null) {
      switch(field) {
        case CCID: {
          argPane = new RangeArgPane(
              FilterValueType.LONG_RANGE,
              null, AppDefaults.ccidRange, 0.0, andConnectorText);
          break;
        }

        case CLUSTERS: {
          argPane = new RangeArgPane(
              FilterValueType.LONG_RANGE,
              null, clusterRange, 0.0, andConnectorText);
          break;
        }

        // VERSION returns at once with a date range editor, so it never reaches the null check
        // below.
        case VERSION:
          return new DateRangeArgPane();

        case MAGNET_FREQ: {
          argPane = new RangeArgPane(
              FilterValueType.DOUBLE_RANGE,
              LibManResources.argPanelMHzUnitText$,
              AppDefaults.magnetFreqRange,
              0.0,
              andConnectorText);
          break;
        }

        case OPTIMAL_PH: {
          argPane = new RangeArgPane(
              FilterValueType.DOUBLE_RANGE, null, AppDefaults.phRange, 0.0, toConnectorText);
          break;
        }

        case MOLECULAR_WEIGHT: {
          argPane = new RangeArgPane(
              FilterValueType.DOUBLE_RANGE,
              null,
              AppDefaults.molecularWeightRange, 0.0,  andConnectorText);
          break;
        }
        default: {
          break;
        }
      }
    }

    if (argPane == null) {
      throw new IllegalArgumentException("This factory has no Range ArgPane for: " + field);
    }
    return argPane;
  }
}
