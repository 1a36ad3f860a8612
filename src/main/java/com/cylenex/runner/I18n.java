/*
 * Translates UI text keys into English, Chinese or Spanish from one fixed table. The user's choice
 * is kept in the given SharedPreferences under "language", with "system" as the default. reload
 * turns that choice into one of "en", "zh" or "es" and caches it, so lookups stay cheap. t then
 * picks that language's column for a key. A preference change only takes effect after reload,
 * which choose does by itself; writing the key any other way needs a reload call afterwards.
 */
package com.cylenex.runner;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class I18n {
    /**
     * Only the "language" key is read or written here; the caller owns the preferences object and
     * its other keys.
     */
    private final SharedPreferences prefs;
    /**
     * Cached resolved code, always "en", "zh" or "es" once reload has run; t reads it on every
     * call.
     */
    private String language;

    /**
     * Maps a key to a three-entry array with English at index 0, Chinese at 1 and Spanish at 2. It
     * is filled once by the static initializer and only read after that.
     */
    private static final Map<String, String[]> STRINGS = new HashMap<>();

    /**
     * Fixes the column order that t relies on. A second call with the same key replaces the
     * earlier row without warning.
     */
    private static void add(String key, String en, String zh, String es) {
        STRINGS.put(key, new String[]{en, zh, es});
    }

    static {
        // Every row must supply all three languages in the en, zh, es order, or t would return the
        // wrong column's text.
        add("app_name", "Runner Driver", "Runner 司机端", "Runner Conductor");
        add("login_hint", "Sign in to view and claim warehouse tasks", "登录后查看并领取仓库任务", "Inicia sesión para ver y aceptar tareas");
        add("login_id", "Phone number or email", "手机号码或电子邮箱", "Teléfono o correo electrónico");
        add("password", "Password", "密码", "Contraseña");
        add("login", "Sign in", "登录", "Iniciar sesión");
        add("register", "First time? Register as a driver", "第一次使用？注册成为司机", "¿Primera vez? Regístrate como conductor");
        add("lobby", "Available tasks", "抢单大厅", "Tareas disponibles");
        add("my_tasks", "My tasks", "我的任务", "Mis tareas");
        add("notices", "Notices", "通知", "Avisos");
        add("profile", "Profile", "我的", "Mi cuenta");
        add("loading", "Loading…", "正在加载…", "Cargando…");
        add("language", "Language", "语言", "Idioma");
        add("follow_system", "Follow system", "跟随系统", "Seguir el sistema");
        add("logout", "Sign out", "退出登录", "Cerrar sesión");
        add("privacy_policy", "Privacy policy", "隐私政策", "Política de privacidad");
        add("delivery_photo_guide", "Delivery Photo Guide", "派送拍照教程", "Guía de fotos de entrega");
        add("support", "Support", "帮助与支持", "Ayuda y soporte");
        add("delete_account", "Delete account", "删除账号", "Eliminar cuenta");
        add("delete_account_title", "Permanently delete account?", "永久删除账号？", "¿Eliminar la cuenta permanentemente?");
        add("delete_account_message", "This permanently deletes your profile, license images, preferences, notifications, and activity history. This cannot be undone.", "这会永久删除个人资料、驾照图片、仓库偏好、推送记录和活动历史，无法恢复。", "Esto elimina permanentemente tu perfil, imágenes de licencia, preferencias, notificaciones e historial. No se puede deshacer.");
        add("delete_account_confirm", "Delete permanently", "永久删除", "Eliminar permanentemente");
        add("delete_password_required", "Enter your current password to confirm.", "请输入当前密码进行确认。", "Ingresa tu contraseña actual para confirmar.");
        add("session_expired", "Your session expired. Please sign in again.", "登录已过期，请重新登录", "Tu sesión expiró. Inicia sesión de nuevo.");
        add("network_error", "Network connection failed. Please try again.", "网络连接失败，请重试", "Error de conexión. Inténtalo de nuevo.");
        add("login_error", "Incorrect phone, email, or password", "手机号、邮箱或密码不正确", "Teléfono, correo o contraseña incorrectos");
        add("version", "Native Android development build", "原生 Android 开发版", "Versión Android nativa en desarrollo");
        add("review_status", "Check registration status", "查看注册审核状态", "Ver estado del registro");
        add("back", "Back", "返回", "Atrás");
        add("registration", "Driver registration", "司机注册申请", "Registro de conductor");
        add("application_info", "Application information", "申请资料", "Información de solicitud");
        add("scan_license_first", "Step 1 · Scan both sides of your license first. The form will be filled automatically.", "第一步 · 请先扫描驾照正反面，识别成功后将自动填写资料。", "Paso 1 · Escanea primero ambos lados de tu licencia. El formulario se completará automáticamente.");
        add("review_notice", "An administrator will review your application before you can sign in and claim tasks.", "提交后由管理员审核，批准后即可登录抢单。", "Un administrador revisará tu solicitud antes de que puedas iniciar sesión y aceptar tareas.");
        add("license_name", "License name (enter only if scanning fails)", "驾照姓名（条码识别失败时填写）", "Nombre en la licencia (solo si falla el escaneo)");
        add("phone", "Phone number", "手机号码", "Teléfono");
        add("email", "Email", "电子邮箱", "Correo electrónico");
        add("new_password", "Create password (8+ characters)", "设置登录密码（至少8位）", "Crear contraseña (8+ caracteres)");
        add("confirm_password", "Confirm password", "再次输入密码", "Confirmar contraseña");
        add("license_number", "License number", "驾照号码", "Número de licencia");
        add("license_expiry", "License expiration date, e.g. 2028-12-31", "驾照到期日期，例如 2028-12-31", "Fecha de vencimiento, p. ej. 2028-12-31");
        add("vehicle_plate", "Vehicle plate", "车辆牌照", "Placa del vehículo");
        add("front_license", "Choose license front", "选择驾照正面", "Elegir frente de licencia");
        add("back_license", "Choose license back", "选择驾照背面", "Elegir reverso de licencia");
        add("consent", "I confirm the information is accurate and agree to the driver rules and privacy policy.", "我确认资料真实，并同意司机使用规则和隐私政策", "Confirmo que la información es correcta y acepto las reglas y la política de privacidad.");
        add("submit_application", "Submit application", "提交注册申请", "Enviar solicitud");
        add("password_mismatch", "Passwords do not match", "两次输入的密码不一致", "Las contraseñas no coinciden");
        add("accept_terms", "Confirm the information and accept the rules", "请确认资料并同意使用规则", "Confirma la información y acepta las reglas");
        add("license_images_required", "Upload both sides of your license", "请上传驾照正面和背面", "Sube ambos lados de tu licencia");
        add("application_submitted", "Application submitted", "申请已提交", "Solicitud enviada");
        add("approved_login", "After approval, sign in with your phone or email and password.", "管理员审核通过后即可使用手机号或邮箱和密码登录。", "Después de la aprobación, inicia sesión con tu teléfono o correo y contraseña.");
        add("front_selected", "License front selected", "驾照正面已选择", "Frente de licencia seleccionado");
        add("reading_barcode", "Reading PDF417…", "正在读取 PDF417…", "Leyendo PDF417…");
        add("manual_license", "Barcode not detected. Enter the license information manually.", "未能识别条码，请手动填写驾照信息", "No se detectó el código. Ingresa los datos manualmente.");
        add("barcode_read", "License information read automatically", "已自动读取驾照信息", "Datos de licencia leídos automáticamente");
        add("image_error", "Could not read the image. Choose it again.", "图片读取失败，请重新选择", "No se pudo leer la imagen. Selecciónala de nuevo.");
        add("pending", "Your application is under review.", "申请正在审核中，请耐心等待。", "Tu solicitud está en revisión.");
        add("approved", "Approved. You can now sign in.", "审核已通过，现在可以登录。", "Aprobado. Ya puedes iniciar sesión.");
        // The text ends with a separator and space so a reason can be appended directly after it.
        add("rejected", "Application rejected. Reason: ", "申请未通过。原因：", "Solicitud rechazada. Motivo: ");
        add("status_title", "Registration status", "注册审核状态", "Estado del registro");
        add("no_available", "No available tasks", "目前没有可领取的任务", "No hay tareas disponibles");
        add("no_claimed", "No claimed tasks", "还没有领取任务", "No hay tareas aceptadas");
        add("no_notices", "No notices", "目前没有新通知", "No hay avisos");
        add("estimated", "Estimated workload", "预计任务量", "Carga estimada");
        // Holds only the unit word with no number placeholder, so any count has to be joined to it
        // elsewhere.
        add("packages", "packages", "个包裹", "paquetes");
        add("actual_notice", "Final quantity is assigned by the warehouse", "以仓库实际分配数量为准", "La cantidad final la asigna el almacén");
        add("details", "View details", "查看详情", "Ver detalles");
        add("check_in", "Check in", "签到", "Registrar llegada");
        add("checked_in", "Checked in", "已签到", "Llegada registrada");
        add("claim", "Claim task", "领取任务", "Aceptar tarea");
        add("warehouse_address", "Warehouse address", "仓库地址", "Dirección del almacén");
        add("latest_checkin", "Latest on-time check-in", "最晚签到", "Última hora de llegada puntual");
        add("warehouse_contact", "Warehouse contact", "仓库联系人", "Contacto del almacén");
        add("call", "Tap to call", "点击拨号", "Toca para llamar");
        add("close", "Close", "关闭", "Cerrar");
        add("cancel_30", "Cancel within 30 minutes", "30分钟内取消任务", "Cancelar dentro de 30 minutos");
        add("task_claimed", "Task claimed", "领取成功", "Tarea aceptada");
        add("task_cancelled", "Task cancelled", "任务已取消", "Tarea cancelada");
        add("choose_map", "Choose map app", "选择地图应用", "Elegir aplicación de mapas");
        add("no_map", "No map app is available", "手机中没有可用的地图应用", "No hay una aplicación de mapas disponible");
        add("getting_location", "Getting location…", "正在获取位置…", "Obteniendo ubicación…");
        add("enable_location", "Turn on location services", "请开启手机定位服务", "Activa los servicios de ubicación");
        add("location_unavailable", "Location unavailable", "无法取得位置", "Ubicación no disponible");
        add("location_allowed", "Location permission granted. Tap check-in again.", "位置权限已允许，请再次点击签到", "Permiso concedido. Toca registrar llegada otra vez.");
        add("location_required", "Location permission is required for check-in", "签到需要位置权限", "Se requiere ubicación para registrar llegada");
        add("on_time", "Checked in · On time", "签到成功 · 准时", "Llegada registrada · A tiempo");
        add("late", "Checked in · Late", "签到成功 · 迟到", "Llegada registrada · Tarde");
        add("license", "License", "驾照号码", "Licencia");
        add("expires", "Expires", "到期日期", "Vence");
        add("plate", "Plate", "车牌", "Placa");
        add("default_warehouse", "Default warehouse", "默认仓库", "Almacén predeterminado");
        add("choose_warehouse", "Choose warehouse", "选择仓库", "Seleccionar almacén");
        add("warehouse_required", "Choose your usual warehouse before claiming tasks.", "请先选择常用仓库，选择后才能领取任务。", "Selecciona tu almacén habitual antes de aceptar tareas.");
        add("warehouse_saved", "Default warehouse saved", "默认仓库已保存", "Almacén predeterminado guardado");
        add("no_warehouses", "No warehouses are configured yet", "管理员尚未设置仓库", "El administrador aún no configuró almacenes");
        add("check_updates", "Check for updates", "检查更新", "Buscar actualizaciones");
        add("latest_version", "You already have the latest version", "当前已经是最新版本", "Ya tienes la versión más reciente");
        add("download", "Download", "下载", "Descargar");
        add("forgot_password", "Forgot password?", "忘记密码？", "¿Olvidaste tu contraseña?");
        add("reset_password", "Reset password", "重置密码", "Restablecer contraseña");
        add("reset_hint", "Verify your email and driver license number", "使用邮箱和驾照号码验证身份", "Verifica tu correo y número de licencia");
        add("reset_success", "Password reset. Sign in with your new password.", "密码已重置，请使用新密码登录。", "Contraseña restablecida. Inicia sesión con la nueva contraseña.");
        add("contact_options", "Contact options", "联系仓库", "Opciones de contacto");
        add("call_phone", "Call", "打电话", "Llamar");
        add("send_sms", "Text message", "发短信", "Mensaje de texto");
        // The same text is used in all three columns, so this key reads the same whatever language
        // is chosen.
        add("whatsapp", "WhatsApp", "WhatsApp", "WhatsApp");
        add("one_task_per_date", "You can only claim one task on the same pickup date.", "同一个取货日期只能领取一个任务。", "Solo puedes aceptar una tarea en la misma fecha de recogida.");
        add("warehouse_required_error", "Choose a default warehouse first.", "请先选择常用仓库。", "Selecciona primero un almacén predeterminado.");
        add("reset_fields_required", "Complete all fields and use a password of at least 8 characters.", "请填写全部资料，密码至少8位。", "Completa todos los campos y usa una contraseña de al menos 8 caracteres.");
        add("reset_identity_mismatch", "Email and driver license number do not match.", "邮箱和驾照号码不匹配。", "El correo y el número de licencia no coinciden.");
        add("test_notification", "Test notification", "测试通知", "Notificación de prueba");
        add("request_failed", "Request failed. Please try again.", "请求失败，请重试。", "La solicitud falló. Inténtalo de nuevo.");
    }

    /**
     * Resolves the language at once, so t returns translated text right after construction.
     */
    public I18n(Context context, SharedPreferences prefs) {
        this.prefs = prefs;
        reload(context);
    }

    public void reload(Context context) {
        // When nothing has been stored yet, this falls back to "system" and follows the device
        // language.
        String value = prefs.getString("language", "system");
        // Resolves "system" to the device language; an explicit stored choice is used as it
        // stands.
        if ("system".equals(value)) value = systemLanguage(context);
        language = value;
        // Stored values are not limited to the three codes, so anything else falls back to
        // English. For example, a stored "fr" passes the system check unchanged and then becomes
        // "en" here.
        if (!language.equals("zh") && !language.equals("es")) language = "en";
    }

    private String systemLanguage(Context context) {
        // Uses the first locale in the configuration's list, which is the user's top preference.
        // Locale.US keeps the lower-casing free of locale-specific case rules.
        String lang = context.getResources().getConfiguration().getLocales().get(0).getLanguage().toLowerCase(Locale.US);
        // getLanguage gives only the language part, so any Chinese locale, whatever its region or
        // script, yields "zh" and gets the single Chinese column.
        if (lang.startsWith("zh")) return "zh";
        if (lang.startsWith("es")) return "es";
        return "en";
    }

    /**
     * Returns the text for the key in the cached language.
     */
    public String t(String key) {
        String[] values = STRINGS.get(key);
        // An unknown key comes back as itself; for example, t("missing_key") returns
        // "missing_key", so a gap in the table shows on screen instead of returning null.
        if (values == null) return key;
        // Chooses the column from the cached code; for example, "es" gives index 2 and "en" gives
        // index 0.
        return values[language.equals("zh") ? 1 : language.equals("es") ? 2 : 0];
    }

    /**
     * Returns the raw stored choice, which may be "system", for showing the selected option. Use
     * resolved for the language actually in effect.
     */
    public String current() { return prefs.getString("language", "system"); }
    /**
     * Always one of "en", "zh" or "es", unlike current.
     */
    public String resolved() { return language; }

    /**
     * Accepts "system" or a language code. Any value other than "system", "zh" or "es" is stored
     * as given but resolves to English.
     */
    public void choose(Context context, String choice) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the reload that follows already reads the new value.
        prefs.edit().putString("language", choice).apply();
        reload(context);
    }
}
