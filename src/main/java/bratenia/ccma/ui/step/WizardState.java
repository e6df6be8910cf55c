package bratenia.ccma.ui.step;

import bratenia.ccma.ui.Messages;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The pages of a wizard, the current one, the steps left out of the path, and the busy state;
 * it moves between the pages and tells its {@link StepListener}s.
 */
public final class WizardState {

    private final List<WizardPage> pages = new ArrayList<>();
    private final Set<String> disabledSteps = new HashSet<>();
    private final List<StepListener> listeners = new CopyOnWriteArrayList<>();
    private int current = -1;
    private boolean busy = false;

    void addPage(WizardPage page) {
        Preconditions.checkNotNull(page);
        Preconditions.checkArgument(getPage(page.getPageName()) == null, "duplicate page name");
        pages.add(page);
        fire(StepListener::onPageAdded);
    }

    public List<WizardPage> getPages() {
        return Collections.unmodifiableList(pages);
    }

    /** The page of the given name, or null. */
    public WizardPage getPage(String pageName) {
        for (WizardPage page : pages) {
            if (page.getPageName().equals(pageName)) return page;
        }
        return null;
    }

    public WizardPage getCurrentPage() {
        return current < 0 ? null : pages.get(current);
    }

    public int getCurrentIndex() {
        return current;
    }

    public void addStepListener(StepListener listener) {
        listeners.add(listener);
    }

    public void removeStepListener(StepListener listener) {
        listeners.remove(listener);
    }

    /** Shows the first page of the path, unless a page is already shown. */
    void start() {
        if (current < 0) {
            int first = nextIndex(-1);
            Preconditions.checkState(first >= 0, "the wizard has no page");
            moveTo(first);
        }
    }

    void dispose() {
        listeners.clear();
    }

    public boolean isStepEnabled(String pageName) {
        return getPage(pageName) != null && !disabledSteps.contains(pageName);
    }

    /** Puts a step into the path or takes it out; the current step stays. */
    public void setStepEnabled(String pageName, boolean enabled) {
        Preconditions.checkArgument(getPage(pageName) != null, "no such page: %s", pageName);
        if (enabled ? disabledSteps.remove(pageName) : disabledSteps.add(pageName)) {
            fire(StepListener::onPathChanged);
        }
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        if (this.busy != busy) {
            this.busy = busy;
            fire(StepListener::onBusyChanged);
        }
    }

    /** Whether the user can go back: not busy and an earlier step is in the path. */
    public boolean isBackEnabled() {
        return !busy && previousIndex(current) >= 0;
    }

    /** Whether the user can go on: not busy, the page is valid and lets go on, and a later step is in the path. */
    public boolean isNextEnabled() {
        WizardPage page = getCurrentPage();
        return !busy && page != null && page.isValid() && page.isNextEnabled() && nextIndex(current) >= 0;
    }

    /** Whether the back button is hidden: the current page is the first of the path. */
    public boolean isFirstStep() {
        return previousIndex(current) < 0;
    }

    /** Whether finish, rather than next, is shown: the current page is the last of the path. */
    public boolean isLastStep() {
        WizardPage page = getCurrentPage();
        return page == null || !page.isNextEnabled() || nextIndex(current) < 0;
    }

    /** Whether the wizard can finish: it is on its last step, with valid input, and not busy. */
    public boolean isFinishEnabled() {
        WizardPage page = getCurrentPage();
        return !busy && page != null && page.isValid() && isLastStep();
    }

    public void next() {
        if (isNextEnabled()) moveTo(nextIndex(current));
    }

    public void previous() {
        if (isBackEnabled()) moveTo(previousIndex(current));
    }

    /** Shows the page of the given name if it is in the path. */
    public boolean goToStep(String pageName) {
        WizardPage page = getPage(pageName);
        if (page == null || !isStepEnabled(pageName)) return false;
        moveTo(pages.indexOf(page));
        return true;
    }

    /** The title of a step: its place in the path ("Step 2 of 4"). */
    public String getStepTitle(String pageName) {
        int step = 0, count = 0;
        for (WizardPage page : pages) {
            if (disabledSteps.contains(page.getPageName())) continue;
            count++;
            if (page.getPageName().equals(pageName)) step = count;
        }
        return Messages.printf(Messages.wizardStepTitleText$, step, count);
    }

    private int nextIndex(int from) {
        for (int i = from + 1; i < pages.size(); i++) {
            if (!disabledSteps.contains(pages.get(i).getPageName())) return i;
        }
        return -1;
    }

    private int previousIndex(int from) {
        for (int i = from - 1; i >= 0; i--) {
            if (!disabledSteps.contains(pages.get(i).getPageName())) return i;
        }
        return -1;
    }

    private void moveTo(int index) {
        if (index == current) return;
        String oldPage = current < 0 ? null : pages.get(current).getPageName();
        current = index;
        WizardPage page = pages.get(index);
        page.resolveStepTitle();
        String newPage = page.getPageName();
        fire(l -> l.onStepChanged(oldPage, newPage));
    }

    private void fire(Consumer<StepListener> event) {
        listeners.forEach(event);
    }
}
