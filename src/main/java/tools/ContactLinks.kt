package tools

/** Keys of the contact links the server's getContactUs action answers (AppUtils.Contact*Request). */
object ContactLinks {
    const val Email = "email"
    const val Website = "website"
    const val WhatsAppDirect = "whatsapp_direct"
    const val TelegramDirect = "telegram_direct"
    const val TelegramChannel = "telegram_channel"
    const val TelegramChannelAfghanestan = "telegram_channel_afghanestan"
    const val Instagram = "instagram"
}
