/*
 * Screens for editing the CCR catalog from the general settings: the brand list, a brand's detail
 * with its models, the brand editor and the model editor. Every page is pushed onto the same sheet
 * stack and pops itself. Changes go to CCRCatalogStore, which keeps them as patches over the
 * bundled catalog in filesDir/ccr-catalog.json. The editors hold a copy in state and save it only
 * from the Save button; DiscardGuard asks before leaving with unsaved changes.
 */
package com.rendavan.app

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.rendavan.divekit.CCRBrand
import com.rendavan.divekit.CCRModel

/** All brands of the catalog with their model counts; + opens the editor on a new brand. */
@Composable
fun CCRCatalogView(onClose: () -> Unit) {
    val state = LocalApp.current
    val catalog = state.ccrCatalog
    val sheets = state.router.sheets
    BackHandler(onBack = onClose)
    // Read through all, so hidden models still count and can be reached to show them again.
    val all = catalog.all
    AppScreen(
        title = loc("CCR 品牌与型号"),
        onBack = onClose,
        trailing = { BarButton(loc("新建品牌")) { sheets.push { CCRCatalogViewNewBrand(sheets) } } },
    ) {
        FormSection {
            all.brands.forEach { brand -> row { CCRCatalogViewBrandItem(all, brand, sheets) } }
        }
    }
}

/** One brand's models, plus editing, reverting and deleting the brand. */
@Composable
fun CCRBrandDetailView(brandID: String, onClose: () -> Unit) {
    val state = LocalApp.current
    val catalog = state.ccrCatalog
    val sheets = state.router.sheets
    val confirmDelete = remember { mutableStateOf(false) }
    BackHandler(onBack = onClose)
    // Looked up by id on every composition, so an edit of the brand shows at once.
    val brand = catalog.brand(brandID) ?: return
    AppScreen(title = brand.name, onBack = onClose) {
        FormSection(title = loc("型号")) {
            catalog.all.models(brand.id).forEach { m -> row { CCRModelRow(catalog, m, sheets)() } }
            row { ActionRow(loc("添加型号")) { sheets.push { CCRNewModelEditorScreen(brand, sheets)() } } }
        }
        FormSection {
            row { CCRBrandEditAction(sheets, brand)() }
            // Only a bundled brand that was edited can go back to the catalog's values; only a
            // brand of your own can be deleted.
            if (catalog.isEditedBrand(brand.id)) row { CCRBrandRevertAction(catalog, brand)() }
            if (!catalog.isBundledBrand(brand.id)) row { CCRBrandDeleteAction(confirmDelete)() }
        }
    }
    if (confirmDelete.value) {
        ConfirmDialog(
            title = loc("删除品牌？"),
            message = brand.name,
            confirm = loc("删除"),
            onConfirm = {
                catalog.deleteBrand(brand.id)
                onClose()
            },
            onDismiss = { confirmDelete.value = false },
        )
    }
}

/** Opens the brand editor on an existing brand; leaving pops it. */
class CCRBrandEditorScreen(
    private val brand: CCRBrand,
    private val sheets: Nav,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        CCRBrandEditor(initial = brand, isNew = false) { sheets.pop() }
    }
}

/** Name, company and country of a brand; Save needs a name. */
@Composable
fun CCRBrandEditor(initial: CCRBrand, isNew: Boolean, onClose: () -> Unit) {
    val catalog = LocalApp.current.ccrCatalog
    val b = remember { mutableStateOf(initial) }
    val leave = DiscardGuard(dirty = b.value != initial, onLeave = onClose)
    AppScreen(
        title = if (isNew) loc("新建品牌") else loc("编辑品牌"),
        onBack = leave,
        trailing = {
            BarButton(loc("保存"), enabled = b.value.name.isNotBlank(), primary = true) {
                catalog.save(b.value)
                onClose()
            }
        },
    ) {
        FormSection {
            row { TextFieldRow(loc("品牌"), b.value.name) { b.value = b.value.copy(name = it) } }
            // An emptied field is stored as null, like a brand without that detail.
            row { TextFieldRow(loc("公司"), b.value.company ?: "") { b.value = b.value.copy(company = it.ifEmpty { null }) } }
            row { TextFieldRow(loc("国家"), b.value.country ?: "") { b.value = b.value.copy(country = it.ifEmpty { null }) } }
        }
    }
}

/** A model's name, type, mount, status, setpoints and tanks; hide, revert and delete when it exists. */
@Composable
fun CCRModelEditor(model: CCRModel, isNew: Boolean, onClose: () -> Unit) {
    val catalog = LocalApp.current.ccrCatalog
    val m = remember { mutableStateOf(model) }
    val confirmDelete = remember { mutableStateOf(false) }
    val leave = DiscardGuard(dirty = m.value != model, onLeave = onClose)
    AppScreen(
        title = if (isNew) loc("添加型号") else model.model,
        onBack = leave,
        trailing = {
            BarButton(loc("保存"), enabled = m.value.model.isNotBlank(), primary = true) {
                catalog.save(m.value)
                onClose()
            }
        },
    ) {
        FormSection {
            row { CCRModelEditorNameField(m) }
            row { CCRModelEditorTypePicker(m) }
            row { CCRMountPicker(m) }
            row { CCRStatusPicker(m) }
        }
        FormSection(title = loc("设定点")) {
            row { CCRLowSetpointRow(m) }
            row { CCRHighSetpointRow(m) }
        }
        FormSection(title = loc("气瓶")) {
            row { CCRDiluentTankRow(m) }
            row { CCRO2TankRow(m) }
        }
        // Hiding, reverting and deleting act on the saved catalog entry, so a new model has none.
        if (!isNew) {
            FormSection {
                row { CCRHiddenToggleRow(catalog, m) }
                if (catalog.isEditedModel(model.id)) row { CCRRestoreDefaultsRow(catalog, onClose, m) }
                if (!catalog.isBundledModel(model.id)) row { CCRModelEditorDeleteAction(confirmDelete) }
            }
        }
    }
    if (confirmDelete.value) {
        ConfirmDialog(
            title = loc("删除型号？"),
            message = model.model,
            confirm = loc("删除"),
            onConfirm = {
                catalog.deleteModel(model.id)
                onClose()
            },
            onDismiss = { confirmDelete.value = false },
        )
    }
}

/** The setpoint at [index] of the edited model, or [default] when the model has none there. */
fun spOf(model: MutableState<CCRModel>, index: Int, default: Double): Double =
    model.value.sp?.getOrNull(index) ?: default

/** Writes the setpoint at [index] into a copy of the model; a missing low setpoint becomes 0.7. */
fun setSp(model: MutableState<CCRModel>, index: Int, value: Double) {
    val sp = (model.value.sp ?: emptyList()).toMutableList()
    while (sp.size < index) sp.add(0.7)
    if (index < sp.size) sp[index] = value else sp.add(value)
    model.value = model.value.copy(sp = sp)
}
