package databinding

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

/** View binding of the subjects fragment's layout (0x7f0b003c). */
class FragmentSubjectsBinding(val root: ConstraintLayout, val recyclerSubjects: RecyclerView, val textEmpty: TextView)
