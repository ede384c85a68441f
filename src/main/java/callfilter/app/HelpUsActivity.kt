package callfilter.app

/**
 * How to help: leave reviews of the numbers that call.
 */
class HelpUsActivity : ToolbarActivity(R.layout.activity_help_us)
