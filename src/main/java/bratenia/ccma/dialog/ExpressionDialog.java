package bratenia.ccma.dialog;

import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.Messages;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.utils.expr.Expression;
import bratenia.utils.expression.EvaluationException;

import java.util.Map;
import java.util.TreeMap;

import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Lets the user edit an expression, with the variables it may use and their values listed. OK
 * is enabled only for text that parses and evaluates with those variables; the dialog shows the
 * value it gives.
 */
public final class ExpressionDialog {

    private final Window owner;
    private final Expression initial;
    private final Map variables;

    public ExpressionDialog(Window owner, Expression initial, Map variables) {
        this.owner = owner;
        this.initial = initial;
        this.variables = variables;
    }

    /** Shows the dialog, waits for it to close and returns what the user chose. */
    public Result getResult() {
        EditDialog dialog = new EditDialog();
        dialog.show();
        return new Result(dialog.isCancelled() ? null : (Expression) dialog.getResult());
    }

    /** The outcome of the dialog: the expression chosen, or null if the user cancelled. */
    public static final class Result {
        private final Expression expression;

        Result(Expression expression) {
            this.expression = expression;
        }

        public Expression getExpression() {
            return expression;
        }
    }

    private final class EditDialog extends ButtonDialog {

        private final TextField textField = new TextField(initial == null ? "" : initial.getText());

        EditDialog() {
            super(owner, Messages.expressionDialogTitle$, null, true, true);
        }

        @Override
        protected Region buildContent() {
            ListView<String> variableList = new ListView<>();
            for (Map.Entry e : new TreeMap<Object, Object>(variables).entrySet()) {
                variableList.getItems().add(e.getKey() + " = " + e.getValue());
            }
            variableList.setPrefHeight(UiScale.scale(8));
            textField.setPrefColumnCount(30);
            textField.textProperty().addListener((o, oldText, text) -> check(text));
            check(textField.getText());
            VBox box = new VBox(UiScale.scale(0.5), new Label(Messages.expressionDialogExpressionLabel$), textField,
                    new Label(Messages.expressionDialogVariablesLabel$), variableList);
            return box;
        }

        /** Accepts the text if it is an expression that evaluates with the variables. */
        private void check(String text) {
            Expression e = Expression.parse(text);
            String error = null;
            double value = Double.NaN;
            if (e == null || e.isEmpty()) {
                error = Messages.expressionDialogInvalidText$;
            } else {
                try {
                    value = e.evaluate(variables, false, true, true, true, true);
                } catch (EvaluationException ex) {
                    error = Messages.printf(Messages.expressionDialogNoValueText$, ex.getMessage());
                }
            }
            setResult(error == null ? e : null);
            if (getOkButton() != null) getOkButton().setDisable(error != null);
            if (error == null) getMessagePane().setStatus(Messages.printf(Messages.expressionDialogValueText$, value), StatusLevel.INFO);
            else getMessagePane().setStatus(error, StatusLevel.ERR);
        }
    }
}
