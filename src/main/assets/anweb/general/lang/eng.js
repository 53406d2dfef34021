var lang_eng = {"title": "%MODEL% settings", "firmware": "Firmware", "logout": "Log out"}
