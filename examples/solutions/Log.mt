description A long table, loaded in chunks
page Log
label Orders today:
table log Order|Table
rows 60 Order {n}|{n}
chunk 20
button Done -> end
