/*
 * A task that opens a dialog owned by the application stage with one check box per table column
 * except the first, each preset to that column's visibility. OK applies every box to its column;
 * any other close marks the task cancelled and changes nothing.
 */
package bratenia.ccma.core.ui.table.columns;

import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.messages.CommonMessages;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

/**
 * Change columns: lets the user choose which columns of a table are shown; the first column
 * (the compound's name) always stays.
 */
public final class ChangeColumnsAction extends AbstractTask {
    private final ApplicationContext context;
    private final TableView<?> table;

    public ChangeColumnsAction(ApplicationContext context, TableView<?> table) {
        super(true, false);
        this.context = Preconditions.checkNotNull(context);
        this.table = Preconditions.checkNotNull(table);
    }

    @Override
    public void run() {
        super.run();
        final List<? extends TableColumn<?, ?>> columns = table.getColumns();
        final List<CheckBox> boxes = new ArrayList<>();
        final VBox content = new VBox(6);
        // Starting at 1 leaves the first column without a box, so box i belongs to column i + 1.
        for (int i = 1; i < columns.size(); i++) {
            final CheckBox box = new CheckBox(columns.get(i).getText());
            box.setSelected(columns.get(i).isVisible());
            boxes.add(box);
            content.getChildren().add(box);
        }
        final Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(context.getStage());
        dialog.setTitle(CommonMessages.changeCompoundTableColumnsActionName$);
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // showAndWait blocks until the dialog closes; a Cancel or a close with no button both give
        // false.
        final boolean ok = dialog.showAndWait().filter(b -> b == ButtonType.OK).isPresent();
        setCancelled(!ok);
        if (ok) {
            for (int i = 0; i < boxes.size(); i++) {
                // Boxes map to columns by position, so this assumes the column list is unchanged
                // since the dialog was built.
                columns.get(i + 1).setVisible(boxes.get(i).isSelected());
            }
        }
    }
}
