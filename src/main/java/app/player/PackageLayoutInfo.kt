/*
 * Describes a package's layout as JSON, holding its layout id, package name, authority and event
 * code. It derives grant_authority from the package name, so com.example gives
 * com.example.ntwidget.filepermissionprovider.
 */
package app.player

import app.intent.EventCodes
import variants.PackageLayoutKeys

/**
 * 包布局信息类。
 * 用于描述一个应用包下的布局资源和权限配置信息。
 *
 * @param layoutId 布局ID。
 * @param packageName 应用包名。
 * @param authority 内容提供者授权字符串。
 */
class PackageLayoutInfo(private val layoutId: Int, private val packageName: String, private val authority: String) : JsonObjectBase() {

    init {
        this.json.put("layout_id", layoutId)
        this.json.put("package_name", packageName)
        this.json.put("authority", authority)
        this.json.put(PackageLayoutKeys.key(), EventCodes.packageLayout)
        this.json.put("grant_authority", "${packageName}.ntwidget.filepermissionprovider")
    }
}
